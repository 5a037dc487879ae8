/*
 * Carries dictionary records of type, 64-bit hash and text, using RecordPack's count-then-records
 * layout with no head fields.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Dictionary texts keyed by a 64-bit hash, grouped by a type name. */
public class HvTextPack extends RecordPack<HvTextPack.Record> {
	public static class Record {
		public String type;
		public long hash;
		public String text;

		public Record(String type, long hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}
	}

	public short getPackType() {
		return PackEnum.HV_TEXT;
	}

	public void add(Record r) {
		records.add(r);
	}

	/**
	 * The hash goes as a long, not a decimal; readRecord relies on Java evaluating constructor
	 * arguments left to right to read the three values in this order.
	 */
	protected void writeRecord(DataOutputX out, Record r) {
		out.writeText(r.type).writeLong(r.hash).writeText(r.text);
	}

	protected Record readRecord(DataInputX in) {
		return new Record(in.readText(), in.readLong(), in.readText());
	}
}
