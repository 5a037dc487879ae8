/*
 * Packs a list of OpenMx samples under the OPENMX pack type; the RecordPack hooks forward each
 * record to OpenMx.write and OpenMx.read.
 */
package valvadex.lang.pack.open;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.RecordPack;

public class OpenMxPack extends RecordPack<OpenMx> {
	public short getPackType() {
		return PackEnum.OPENMX;
	}

	protected void writeRecord(DataOutputX out, OpenMx rec) {
		rec.write(out);
	}

	protected OpenMx readRecord(DataInputX in) {
		return OpenMx.read(in);
	}
}
