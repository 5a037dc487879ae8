package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringUtil;

/**
 * Dictionary records (type, hash, text) that let the collector turn the hashes in other packs back
 * into text. A record of encrypted SQL parameters carries a SqlParam and an empty text.
 */
public class TextPack extends RecordPack<TextPack.TextRec> {
	public short getPackType() {
		return PackEnum.TEXT_PACK;
	}

	protected void writeRecord(DataOutputX dout, TextRec r) {
		dout.writeByte(r.type);
		dout.writeDecimal(r.hash);
		// A marker byte separates plain text (0) from encrypted parameters (1). readRecord treats
		// any nonzero marker as parameters.
		if (r.param == null) {
			dout.writeByte(0);
			dout.writeText(r.text.value);
		} else {
			dout.writeByte(1);
			dout.writeDecimal(r.param.cipher);
			dout.writeBlob(r.param.data1);
			dout.writeBlob(r.param.data2);
		}
	}

	protected TextRec readRecord(DataInputX din) {
		byte type = din.readByte();
		// The hash is written as a decimal and narrowed back to int here.
		int hash = (int) din.readDecimal();
		if (din.readByte() == 0)
			return new TextRec(type, hash, din.readText());
		int cipher = (int) din.readDecimal();
		// cipher is read first, then the two blobs left to right as data1 and data2, matching
		// writeRecord.
		return new TextRec(type, hash, new SqlParam(cipher, din.readBlob(), din.readBlob()));
	}

	public static class TextRec {
		public byte type;
		public int hash;
		public Text text;
		public SqlParam param;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = new Text(text);
		}

		public TextRec(byte type, int hash, SqlParam param) {
			this.type = type;
			this.hash = hash;
			// Parameter records get "" so text is never null and callers can use it without a
			// check.
			this.text = new Text("");
			this.param = param;
		}
	}

	/**
	 * Encrypted bind parameters of a SQL; cipher names the key they were encrypted with.
	 */
	public static class SqlParam {
		public int cipher;
		public byte[] data1;
		public byte[] data2;

		public SqlParam(int cipher, byte[] data1, byte[] data2) {
			this.cipher = cipher;
			this.data1 = data1;
			this.data2 = data2;
		}
	}

	/**
	 * The text of a record; a null text is kept as "".
	 */
	public static class Text {
		public final String value;

		public Text(String value) {
			this.value = value == null ? "" : value;
		}

		public int length() {
			return value.length();
		}

		/** The text cut to at most max characters. */
		public String toString(int max) {
			return StringUtil.truncate(value, max);
		}
	}
}
