/*
 * Service statistics as a RecordPack. The head carries the interval start and end as longs, then
 * spec and version as decimals, and each record is a TransactionRec written by its own method.
 * readHead takes the head back in the same order, so a change to one side needs the same change to
 * the other.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-service statistics with the interval bounds, the mtrace spec hash and the stat version. */
public class StatTransactionPack1 extends RecordPack<TransactionRec> {
	private short packType;
	public long dataStartTime;
	public long dataEndTime;
	public int spec;
	public int version;

	public StatTransactionPack1() {
		this(PackEnum.STAT_TRANSACTION1);
	}

	public StatTransactionPack1(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	protected void writeHead(DataOutputX out) {
		out.writeLong(dataStartTime).writeLong(dataEndTime).writeDecimal(spec).writeDecimal(version);
	}

	protected void readHead(DataInputX in) {
		dataStartTime = in.readLong();
		dataEndTime = in.readLong();
		spec = (int) in.readDecimal();
		version = (int) in.readDecimal();
	}

	protected void writeRecord(DataOutputX out, TransactionRec rec) {
		rec.write(out);
	}

	protected TransactionRec readRecord(DataInputX in) {
		return new TransactionRec().read(in);
	}
}
