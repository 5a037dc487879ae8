package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A pack whose body is a list of records: after the AbstractPack fields come the head fields (none
 * unless writeHead says), then the record count as a decimal and each record.
 */
public abstract class RecordPack<R> extends AbstractPack {
	public List<R> records = new ArrayList<R>();

	/**
	 * Takes the caller's list itself, not a copy, so later changes to it show up in what write()
	 * sends.
	 */
	public void setRecords(List<R> records) {
		this.records = records;
	}

	protected void writeHead(DataOutputX out) {
	}

	protected void readHead(DataInputX in) {
	}

	protected abstract void writeRecord(DataOutputX out, R rec);

	protected abstract R readRecord(DataInputX in);

	public void write(DataOutputX out) {
		super.write(out);
		writeHead(out);
		// Subclass head fields come before the count, and the count before the records, so read()
		// knows how many to read.
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++)
			writeRecord(out, records.get(i));
	}

	public Pack read(DataInputX in) {
		super.read(in);
		readHead(in);
		int n = (int) in.readDecimal();
		// The list is sized from the count read from the stream.
		records = new ArrayList<R>(n);
		for (int i = 0; i < n; i++)
			records.add(readRecord(in));
		return this;
	}
}
