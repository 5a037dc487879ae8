package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;

public class OpenMxPack extends AbstractPack {
	public List<OpenMx> records = new ArrayList<OpenMx>();

	public short getPackType() {
		return PackEnum.OPENMX;
	}

	public void setRecords(List<OpenMx> records) {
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
		records = new ArrayList<OpenMx>(n);
		for (int i = 0; i < n; i++)
			records.add(OpenMx.read(in));
		return this;
	}
}
