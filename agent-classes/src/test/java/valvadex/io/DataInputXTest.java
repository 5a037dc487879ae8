/*
 * Checks the byte codecs of DataOutputX and DataInputX. It covers the size-varying decimal
 * encoding at every range boundary, big-endian fixed-width fields, length-prefixed blocks and
 * text, and that short input or an over-limit length ends in a DataIOException that wraps the
 * cause.
 */
package valvadex.io;

import static org.junit.Assert.*;

import java.io.EOFException;

import org.junit.Test;

public class DataInputXTest {

	@Test
	public void decimalRoundTripsAcrossSizeBoundaries() {
		long[] v = { 0, 1, -1, 127, -128, 128, -129, 32767, -32768, 32768, -32769, Integer.MAX_VALUE,
				Integer.MIN_VALUE, Integer.MAX_VALUE + 1L, Integer.MIN_VALUE - 1L, Long.MAX_VALUE, Long.MIN_VALUE };
		// Sizes step through 1, 2, 3, 5 and 9. Zero takes one byte, and any other value takes one
		// byte more than the smallest of byte, short, int or long that holds it. So 127 takes 2,
		// 128 takes 3, and Integer.MAX_VALUE + 1 takes 9.
		int[] size = { 1, 2, 2, 2, 2, 3, 3, 3, 3, 5, 5, 5, 5, 9, 9, 9, 9 };
		DataOutputX out = new DataOutputX();
		for (int i = 0; i < v.length; i++) {
			assertEquals("size of " + v[i], size[i], new DataOutputX().writeDecimal(v[i]).toByteArray().length);
			out.writeDecimal(v[i]);
		}
		DataInputX in = new DataInputX(out.toByteArray());
		for (int i = 0; i < v.length; i++) {
			assertEquals(v[i], in.readDecimal());
		}
		// Nothing left over shows that each value was read back with exactly the width it was
		// written.
		assertEquals(0, in.available());
	}

	@Test
	public void frameIsBigEndianAndRoundTrips() {
		byte[] b = new DataOutputX().writeShort(0xcafe).writeIntBytes(new byte[] { 7 }).writeText("가a").toByteArray();
		// The expected bytes are 0xcafe high byte first, a 4-byte length of 1 then the byte 7,
		// then the text length 4 written as the decimal bytes 1, 4, followed by the three UTF-8
		// bytes of the first character and 'a'.
		assertArrayEquals(new byte[] { (byte) 0xca, (byte) 0xfe, 0, 0, 0, 1, 7, 1, 4, (byte) 0xea, (byte) 0xb0,
				(byte) 0x80, 'a' }, b);
		DataInputX in = new DataInputX(b);
		assertEquals(0xcafe, in.readUnsignedShort());
		assertArrayEquals(new byte[] { 7 }, in.readIntBytes(1));
		assertEquals("가a", in.readText());
		// toInt reads four bytes big-endian starting at offset 1, so the leading 9 is skipped.
		assertEquals(0x01020304, DataInputX.toInt(new byte[] { 9, 1, 2, 3, 4 }, 1));
		assertEquals(0x0102030405060708L, new DataInputX(DataOutputX.toBytes(0x0102030405060708L)).readLong());
	}

	@Test
	public void truncatedStreamAndLengthPastCapThrowUnchecked() {
		try {
			// Three bytes cannot fill a four-byte int.
			new DataInputX(new byte[] { 0, 0, 1 }).readInt();
			fail();
		} catch (DataIOException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
		try {
			// The text announces 10 bytes but only 3 follow, so the read runs into end of stream.
			new DataInputX(new byte[] { 1, 10, 'a', 'b', 'c' }).readText();
			fail();
		} catch (DataIOException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
		byte[] b = new DataOutputX().writeIntBytes(new byte[9]).toByteArray();
		assertEquals(9, new DataInputX(b).readIntBytes(9).length);
		try {
			// The 9-byte block passes with a limit of 9 but is refused with a limit of 8. A
			// negative length of -1 is refused below as well.
			new DataInputX(b).readIntBytes(8);
			fail();
		} catch (DataIOException e) {
			assertNotNull(e.getCause());
		}
		try {
			new DataInputX(DataOutputX.toBytes(-1)).readIntBytes(8);
			fail();
		} catch (DataIOException e) {
			assertNotNull(e.getCause());
		}
	}
}
