package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** The older per-service statistics form: no interval bounds, spec or version. */
public class StatTransactionPack extends RecordPack<TransactionRec> {
	public short getPackType() {
		return PackEnum.STAT_TRANSACTION;
	}

	/**
	 * There is no head, so the count follows the AbstractPack fields directly. This layout cannot
	 * be read as a StatTransactionPack1.
	 */
	protected void writeRecord(DataOutputX out, TransactionRec rec) {
		rec.write(out);
	}

	protected TransactionRec readRecord(DataInputX in) {
		return new TransactionRec().read(in);
	}
}
