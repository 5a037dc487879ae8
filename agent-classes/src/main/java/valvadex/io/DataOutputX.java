package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;

/**
 * Big-endian writer; every writer returns this stream and throws DataIOException instead of IOException.
 * <p>
 * Layouts: boolean 1 byte, byte 1, short 2, int 4, long 8, float/double IEEE 4/8 bytes.
 * decimal: 1 byte size (0, 1, 2, 4 or 8) then the value signed in that many bytes (0 writes only the size byte).
 * blob: decimal length then the bytes; null is written as length 0 and reads back as an empty array.
 * text: blob of the UTF-8 bytes; null is written as "" and reads back as "".
 * intBytes: int length then the bytes. value: byte value type (ValueEnum) then the value's own write; null is
 * the single byte ValueEnum.NULL.
 * Count-prefixed lists (tables, arrays) put their count as a decimal.
 */
public class DataOutputX implements Closeable {
	private final DataOutputStream out;
	/**
	 * Null when writing to a caller's stream, so toByteArray works only after the no-arg
	 * constructor.
	 */
	private final ByteArrayOutputStream bout;

	public DataOutputX() {
		this.bout = new ByteArrayOutputStream();
		this.out = new DataOutputStream(bout);
	}

	public DataOutputX(OutputStream out) {
		this.bout = null;
		this.out = new DataOutputStream(out);
	}

	public byte[] toByteArray() {
		// DataOutputStream does not buffer, so every byte written so far is returned without a
		// flush.
		return bout.toByteArray();
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeBoolean(boolean v) {
		try {
			out.writeBoolean(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * Only the low 8 bits are written. For example, 300 writes 44.
	 */
	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * Only the low 16 bits are written.
	 */
	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeFloat(float v) {
		try {
			out.writeFloat(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeDouble(double v) {
		try {
			out.writeDouble(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeDecimal(long v) {
		if (v == 0) {
			return writeByte(0);
		} else if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE) {
			return writeByte(1).writeByte((int) v);
		} else if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE) {
			return writeByte(2).writeShort((int) v);
		} else if (Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE) {
			return writeByte(4).writeInt((int) v);
		}
		return writeByte(8).writeLong(v);
	}

	public DataOutputX writeBlob(byte[] b) {
		if (b == null) {
			// Null and an empty array both write the single byte 0.
			return writeDecimal(0);
		}
		return writeDecimal(b.length).write(b);
	}

	public DataOutputX writeText(String s) {
		try {
			// The length counts UTF-8 bytes, not chars. For example, "é" has length 2.
			return writeBlob(s == null ? null : s.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeIntBytes(byte[] b) {
		// b must be non-null.
		return writeInt(b.length).write(b);
	}

	public DataOutputX writeValue(Value v) {
		if (v == null) {
			return writeByte(ValueEnum.NULL);
		}
		// The type byte comes first so the reader can create the right value before reading its
		// body.
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public void close() {
		try {
			// With the OutputStream constructor, this also closes the caller's stream.
			out.close();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public static byte[] toBytes(int v) {
		return new DataOutputX().writeInt(v).toByteArray();
	}

	public static byte[] toBytes(long v) {
		return new DataOutputX().writeLong(v).toByteArray();
	}

	public static byte[] toBytes(Value v) {
		return new DataOutputX().writeValue(v).toByteArray();
	}

	/** The pack's type code (short), then the pack. */
	public static byte[] toBytes(Pack p) {
		DataOutputX out = new DataOutputX();
		// Read back with readShort by DataInputX.readPack.
		out.writeShort(p.getPackType());
		try {
			p.write(out);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return out.toByteArray();
	}

	/** As toBytes(pack), padded with zero bytes to a multiple of padTo (for block encryption). */
	public static byte[] toBytes(Pack p, int padTo) {
		byte[] b = toBytes(p);
		// padTo must be positive; 0 throws ArithmeticException. For example, 37 bytes with padTo
		// 16 leave rem 5 and grow to 48.
		int rem = b.length % padTo;
		// Arrays.copyOf fills the added bytes with zeros. An exact multiple returns the same array
		// uncopied.
		return rem == 0 ? b : Arrays.copyOf(b, b.length + padTo - rem);
	}
}
