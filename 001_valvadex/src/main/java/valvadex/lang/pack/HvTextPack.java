package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Dictionary texts keyed by a 64-bit hash, grouped by a type name. */
public class HvTextPack extends AbstractPack {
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

	public List<Record> records = new ArrayList<Record>();

	public short getPackType() {
		return PackEnum.HV_TEXT;
	}

	public void add(Record r) {
		records.add(r);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			Record r = records.get(i);
			out.writeText(r.type).writeLong(r.hash).writeText(r.text);
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		int n = (int) in.readDecimal();
		records = new ArrayList<Record>(n);
		for (int i = 0; i < n; i++)
			records.add(new Record(in.readText(), in.readLong(), in.readText()));
		return this;
	}
}
