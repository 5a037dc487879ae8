package valvadex.lang.pack;

import valvadex.util.CompressUtil;

/**
 * A batch of LogSinkPacks, laid out as a ZipPack.
 */
public class LogSinkZipPack extends ZipPack {

	public short getPackType() {
		return PackEnum.LOGSINK_ZIP_PACK;
	}

	/** Takes the records, compressed (status 1) when they are zipMinSize bytes or more. */
	public void reset(int recordCount, byte[] records, int zipMinSize) {
		this.recordCount = recordCount;
		// The bound is inclusive: records exactly zipMinSize bytes long are compressed.
		// recordCount is stored as given either way.
		if (records.length >= zipMinSize) {
			this.status = 1;
			this.records = CompressUtil.doZip(records);
		} else {
			this.status = 0;
			this.records = records;
		}
	}
}
