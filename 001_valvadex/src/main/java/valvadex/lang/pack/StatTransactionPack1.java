package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-service statistics with the interval bounds, the mtrace spec hash and the stat version. */
public class StatTransactionPack1 extends AbstractPack {
	private short packType;
	public long dataStartTime;
	public long dataEndTime;
	public int spec;
	public int version;
	public List<TransactionRec> records = new ArrayList<TransactionRec>();

	public StatTransactionPack1() {
		this(PackEnum.STAT_TRANSACTION1);
	}

	public StatTransactionPack1(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	public void setRecords(List<TransactionRec> records) {
		this.records = records;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(dataStartTime).writeLong(dataEndTime).writeDecimal(spec).writeDecimal(version);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++)
			records.get(i).write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		dataEndTime = in.readLong();
		spec = (int) in.readDecimal();
		version = (int) in.readDecimal();
		int n = (int) in.readDecimal();
		records = new ArrayList<TransactionRec>(n);
		for (int i = 0; i < n; i++)
			records.add(new TransactionRec().read(in));
		return this;
	}
}
