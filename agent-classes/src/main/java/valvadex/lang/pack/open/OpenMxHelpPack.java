/*
 * Packs a list of OpenMxHelp records under the OPENMX_HELP pack type, with the RecordPack hooks
 * handing each record to OpenMxHelp.write and OpenMxHelp.read.
 */
package valvadex.lang.pack.open;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.RecordPack;

public class OpenMxHelpPack extends RecordPack<OpenMxHelp> {
	public short getPackType() {
		return PackEnum.OPENMX_HELP;
	}

	protected void writeRecord(DataOutputX out, OpenMxHelp rec) {
		rec.write(out);
	}

	protected OpenMxHelp readRecord(DataInputX in) {
		return OpenMxHelp.read(in);
	}
}
