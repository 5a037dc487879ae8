/*
 * Reads back, from a byte array or any stream, the big-endian primitives and length-prefixed forms
 * that DataOutputX writes, and turns each IOException into the unchecked DataIOException. All
 * readers share one DataInputStream, so calls must follow the order in which the writer wrote.
 * readDecimal takes its width from a size byte, and readBlob and readText build on it. readValue
 * and readPack read a type code, create the matching object and let it read itself from this same
 * stream.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;

/**
 * Big-endian reader of what DataOutputX writes (layouts in its javadoc); throws DataIOException instead of
 * IOException, e.g. on a truncated stream.
 */
public class DataInputX implements Closeable {
	private final DataInputStream in;

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * readFully fills the whole buffer or fails with EOFException, so a truncated stream never
	 * yields a partly filled array.
	 */
	private byte[] read(int len) {
		try {
			byte[] b = new byte[len];
			in.readFully(b);
			return b;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public boolean readBoolean() {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	private short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readUnsignedShort() {
		try {
			return in.readUnsignedShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		try {
			return in.readFloat();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public double readDouble() {
		try {
			return in.readDouble();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * Example: bytes 02 FF 38 give size 2, then the short 0xFF38, which is -200. Size 0 consumes
	 * only the size byte, and any other size, such as 3, throws.
	 */
	public long readDecimal() {
		byte size = readByte();
		switch (size) {
		case 0:
			return 0;
		case 1:
			return readByte();
		case 2:
			return readShort();
		case 4:
			return readInt();
		case 8:
			return readLong();
		}
		throw new DataIOException(new IOException("bad decimal size " + size));
	}

	public byte[] readBlob() {
		long len = readDecimal();
		// A decimal can hold a negative value or one that needs 8 bytes. Both are rejected before
		// the cast, where they would wrap to a wrong int size.
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new DataIOException(new IOException("bad blob length " + len));
		}
		return read((int) len);
	}

	public String readText() {
		try {
			return new String(readBlob(), "UTF-8");
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * max bounds the allocation: a length of 5000 with max 4096 throws before any array is made.
	 */
	public byte[] readIntBytes(int max) {
		int len = readInt();
		if (len < 0 || len > max) {
			throw new DataIOException(new IOException("length " + len + " out of 0.." + max));
		}
		return read(len);
	}

	public Value readValue() {
		byte type = readByte();
		// The NULL code maps to null with no further bytes read, matching the single byte that
		// writeValue writes.
		if (type == ValueEnum.NULL) {
			return null;
		}
		Value v = ValueEnum.create(type);
		if (v == null) {
			throw new DataIOException(new IOException("unknown value type " + type));
		}
		return v.read(this);
	}

	/** A pack as DataOutputX.toBytes(pack) wrote it: type code (short), then the pack. */
	public Pack readPack() {
		short type = readShort();
		Pack p = PackEnum.create(type);
		if (p == null) {
			throw new DataIOException(new IOException("unknown pack type " + type));
		}
		try {
			return p.read(this);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int available() {
		try {
			return in.available();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public static byte[] get(byte[] buf, int off, int len) {
		byte[] b = new byte[len];
		System.arraycopy(buf, off, b, 0, len);
		return b;
	}

	/**
	 * Example: bytes 00 00 01 02 give 258. Masking with 0xff keeps a byte such as 0x80 from
	 * sign-extending over the higher bits.
	 */
	public static int toInt(byte[] buf, int pos) {
		return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8)
				| (buf[pos + 3] & 0xff);
	}
}
