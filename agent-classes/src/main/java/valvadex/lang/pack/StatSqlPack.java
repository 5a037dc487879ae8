/*
 * SQL statistics as a RecordPack whose head holds dataStartTime and the v2 flag. The head is read
 * before any record, so readRecord can pass the flag to each SqlRec. setRecords with the flag sets
 * both at once, so the records written match the flag in front of them.
 */
package valvadex.lang.pack;

import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-SQL statistics; the v2 flag (written first) selects the record layout. */
public class StatSqlPack extends RecordPack<SqlRec> {
	private short packType;
	public long dataStartTime;
	public boolean v2;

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

	protected void writeHead(DataOutputX out) {
		out.writeLong(dataStartTime).writeBoolean(v2);
	}

	protected void readHead(DataInputX in) {
		dataStartTime = in.readLong();
		v2 = in.readBoolean();
	}

	protected void writeRecord(DataOutputX out, SqlRec rec) {
		rec.write(out, v2);
	}

	protected SqlRec readRecord(DataInputX in) {
		return new SqlRec().read(in, v2);
	}
}
