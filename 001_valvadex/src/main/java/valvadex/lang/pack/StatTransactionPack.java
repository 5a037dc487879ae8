package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** The older per-service statistics form: no interval bounds, spec or version. */
public class StatTransactionPack extends AbstractPack {
	public List<TransactionRec> records = new ArrayList<TransactionRec>();

	public short getPackType() {
		return PackEnum.STAT_TRANSACTION;
	}

	public void setRecords(List<TransactionRec> records) {
		this.records = records;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++)
			records.get(i).write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		int n = (int) in.readDecimal();
		records = new ArrayList<TransactionRec>(n);
		for (int i = 0; i < n; i++)
			records.add(new TransactionRec().read(in));
		return this;
	}
}
