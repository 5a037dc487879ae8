/*
 * Wraps a byte array as a Value of type BLOB, stored with writeBlob and readBlob. toString shows
 * only the length, for example blob[3], and a null array shows as blob[0].
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BlobValue extends Value {
	public byte[] value;

	public BlobValue() {
	}

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BLOB;
	}

	public void write(DataOutputX dout) {
		dout.writeBlob(value);
	}

	public Value read(DataInputX din) {
		this.value = din.readBlob();
		return this;
	}

	public String toString() {
		return "blob[" + (value == null ? 0 : value.length) + "]";
	}
}
